/*
 * Holds GLSL source fragments that, spliced into a larger shader, simulate photo accidents chosen
 * by a numeric kind and shaped by strength and seed. The helpers fragment supplies functions the
 * others call. Geometry runs before the colour lookup and may move the sample coordinate p; finish
 * then changes the colour c. Finish reads accidentScene, dropletMask and dropletRim, which only
 * geometry declares, so geometry must come before finish in the same scope. Names such as uMap,
 * sampleImage, grade, random, damage and blurredHighlights must be declared by the surrounding
 * shader.
 */
package com.lanlalor.kachik

/**
 * Holds only string constants, so the Kotlin compiler never checks their GLSL.
 */
object MisclickShader {
    /**
     * Warps the scene coordinate for kinds 10, 11, 12, 13 and 16 and recomputes p through sceneUv.
     * Kind 10 pulls each point toward its block centre, with blocks of 5 to 17 pixels; for
     * example, strength .5 gives 11. Kind 11 places 12 pseudo-random droplets, and droplet i fades
     * in as strength passes i/13, so about seven show at strength .5. Each droplet refracts what
     * lies inside it and adds a rim that is brighter on one side. Kind 16 shifts whole rows right
     * below the boundary .72-.38*strength, which is .34 at full strength.
     */
    val geometry = """
        vec2 accidentScene=scene;
        float dropletMask=0.;vec2 dropletOffset=vec2(0.);float dropletRim=0.;
        if(kind==10.){
            vec2 block=pixel*(5.+strength*12.);
            vec2 cell=floor(scene/block);
            vec2 centre=(cell+.5)*block;
            // Low-frequency block approximation, with coarser chroma than luminance.
            accidentScene=mix(scene,centre,strength*.72);
            p=sceneUv(accidentScene);
        }
        if(kind==11.){
            for(int i=0;i<12;i++){
                float index=float(i);
                vec2 centre=vec2(.07+.86*random(vec2(index,2.)),.06+.88*random(vec2(index,7.)));
                float radius=.024+.042*random(vec2(index,11.));
                vec2 delta=(scene-centre)*vec2(pixel.y/pixel.x,1.);
                float d=length(delta)/radius;
                float present=smoothstep(index/13.,index/13.+.1,strength);
                float inside=(1.-smoothstep(.78,1.,d))*present;
                dropletOffset+=delta*pixel/vec2(pixel.y)*inside*.38;
                dropletMask=max(dropletMask,inside);
                float ring=exp(-pow((d-.87)/.085,2.))*present;
                dropletRim+=ring*clamp(.45-dot(normalize(delta+vec2(.0001)),vec2(.6,.8))*.4,0.,1.);
            }
            accidentScene+=dropletOffset;p=sceneUv(accidentScene);
        }
        if(kind==12.){
            float band=exp(-pow((scene.y-(.08+seed*.028))/.026,2.));
            accidentScene.x+=sin(scene.y*120.+seed)*band*strength*.022;
            p=sceneUv(accidentScene);
        }
        if(kind==13.){
            float bend=sin(scene.y*(9.+seed*2.)+seed)*.035+(scene.y-.5)*.04;
            accidentScene.x+=bend*strength;
            accidentScene.y+=sin(scene.y*8.+seed)*strength*.004;
            p=sceneUv(accidentScene);
        }
        if(kind==16.){
            float row=floor(scene.y*22.);
            float boundary=.72-strength*.38;
            if(scene.y>boundary)accidentScene.x+=strength*(.09+random(vec2(row,3.))*.11);
            p=sceneUv(accidentScene);
        }
    """

    /**
     * Functions the other fragments call. sceneUv clamps to the unit square before applying uMap,
     * so displaced lookups past an edge reuse border pixels. luminance uses Rec. 709 weights.
     * segmentDistance clamps its projection, which gives the segment rounded ends. fingertip
     * mirrors x for the right side and grows and moves its tilted ellipse with amount. It draws
     * nothing at amount 0, because its mask fades in between 0 and .06. The nail colour depends on
     * whether damage.w equals 2.
     */
    val helpers = """
        vec2 sceneUv(vec2 q){return (uMap*vec4(clamp(q,0.,1.),0.,1.)).xy;}
        vec3 sceneSample(vec2 q){return sampleImage(sceneUv(q));}
        float luminance(vec3 c){return dot(c,vec3(.2126,.7152,.0722));}
        float ellipse(vec2 q,vec2 centre,vec2 radius){return length((q-centre)/radius);}
        float segmentDistance(vec2 q,vec2 a,vec2 b){vec2 ab=b-a;return length(q-a-ab*clamp(dot(q-a,ab)/dot(ab,ab),0.,1.));}
        vec3 fingertip(vec3 c,vec2 q,bool right,float amount,float extra){
            if(right)q.x=1.-q.x;
            // A fingertip enters from the corner. Coverage changes geometry, not just opacity.
            vec2 centre=vec2(-.24+amount*.27,-.22+amount*.25+extra);
            vec2 local=q-centre;local.x+=local.y*.30;
            float d=length(local/vec2(.25+amount*.12,.32+amount*.14));
            float mask=(1.-smoothstep(.83,1.16,d))*smoothstep(0.,.06,amount);
            vec3 skin=mix(vec3(.34,.12,.065),vec3(.83,.48,.31),clamp(.7-local.x*.9-local.y*.45,0.,1.));
            skin+=vec3(.12,.025,.008)*(1.-smoothstep(.4,1.25,d));
            float crease=exp(-pow((local.y-.16-local.x*.25)/.024,2.));
            skin*=1.-crease*.08;
            float nail=1.-smoothstep(.77,1.14,ellipse(local,vec2(.035,.075),vec2(.078,.10)));
            vec3 polish=damage.w==2.?vec3(.17,.25,.48):vec3(.52,.055,.16);
            float shine=exp(-pow((local.x-.02)/.018,2.)-pow((local.y-.05)/.05,2.));
            float art=1.-smoothstep(.009,.022,length(local-vec2(.06,.10)));
            skin=mix(skin,polish+shine*.23+art*.55,nail*.75);
            return mix(c,skin,mask);
        }
    """

    /**
     * Recolours c after sampling. Kind 10 averages four samples inside the block and keeps the
     * pixel's own luminance but pulls its chroma toward that average. It then rounds to a number
     * of levels that falls from 96 to 10+2*seed, for example 14 at seed 2 and full strength, and
     * darkens the block seams. Kind 12 takes red from a right-shifted sample and blue from a
     * left-shifted one. Kind 14 adds a vignette and up to 9 fibres, with fibre i appearing once
     * strength passes i/12. Kind 16 replaces random cells below the boundary that geometry uses,
     * with grey, per-column colours or green depending on seed.
     */
    val finish = """
        if(kind==8.){
            c=fingertip(c,scene,seed==2.,strength,0.);
            if(seed==3.)c=fingertip(c,vec2(scene.x+.17,scene.y-.14),false,strength*.84,0.);
        }
        if(kind==9.){
            float l=luminance(c);
            vec3 glow=texture(blurredHighlights,vec2(scene.x,1.-scene.y)).rgb;
            float shadows=1.-smoothstep(.13,.72,l);
            c*=1.-shadows*strength*(seed==2.?.55:.37);
            c+=glow*vec3(1.08,.94,.83)*strength*(seed==3.?1.25:.92);
            c+=smoothstep(.66,.98,l)*strength*.30;
        }
        if(kind==10.){
            vec2 block=pixel*(5.+strength*12.);
            vec2 centre=(floor(scene/block)+.5)*block;
            vec3 average=(sceneSample(centre+block*.21)+sceneSample(centre-block*.21)+sceneSample(centre+vec2(block.x,-block.y)*.21)+sceneSample(centre+vec2(-block.x,block.y)*.21))*.25;
            average=grade(average);
            float y=luminance(c);float ay=luminance(average);
            vec3 chroma=mix(c-vec3(y),average-vec3(ay),strength*.9);
            float levels=mix(96.,10.+seed*2.,strength);
            float dc=(random(floor(scene/block))-.5)*strength*.055;
            vec3 crushed=floor((vec3(y)+chroma+dc)*levels+.5)/levels;
            vec2 edge=abs(fract(scene/block)-.5);
            float seam=smoothstep(.42,.5,max(edge.x,edge.y));
            c=mix(c,crushed,strength)-seam*strength*.025;
        }
        if(kind==11.){
            vec2 blur=pixel*5.;
            vec3 wet=grade((sceneSample(accidentScene+blur)+sceneSample(accidentScene-blur)+sceneSample(accidentScene+vec2(blur.x,-blur.y))+sceneSample(accidentScene+vec2(-blur.x,blur.y)))*.25);
            c=mix(c,wet,dropletMask*.62);
            c+=dropletRim*vec3(.16,.18,.19)*strength;
            c*=1.-dropletMask*.035;
        }
        if(kind==12.){
            vec2 offset=vec2(pixel.x*(1.+strength*4.),0.);
            vec3 red=grade(sceneSample(accidentScene+offset));vec3 blue=grade(sceneSample(accidentScene-offset));
            c=mix(c,vec3(red.r,c.g,blue.b),strength*.8);
            float line=floor(scene.y/pixel.y);
            float thin=step(.82,random(vec2(line,seed)))*step(.48,random(vec2(floor(scene.x*20.),line)));
            c+=vec3(thin*strength*.23);
            c*=1.-strength*.055*(.5+.5*sin(scene.y/pixel.y*3.14159));
        }
        if(kind==14.){
            float vignette=smoothstep(.22,.72,length((scene-.5)*vec2(.9,1.)));
            c*=1.-vignette*strength*.34;
            for(int i=0;i<9;i++){
                float index=float(i);
                vec2 a=vec2(random(vec2(index,17.)),random(vec2(index,24.)));
                vec2 b=a+vec2(.02+.065*random(vec2(index,3.)),.02*(random(vec2(index,5.))-.5));
                vec2 q=scene;q.y+=sin((q.x-a.x)*70.+index)*.004;
                float fibre=1.-smoothstep(pixel.y*.35,pixel.y*1.7,segmentDistance(q,a,b));
                float dust=1.-smoothstep(pixel.y,pixel.y*2.8,length(scene-a));
                float visibility=smoothstep(index/12.,index/12.+.14,strength);
                c=mix(c,seed==3.?vec3(.75,.64,.46):vec3(.09,.075,.055),(fibre*.48+dust*.25)*visibility);
            }
        }
        if(kind==15.){
            vec3 scatter=texture(blurredHighlights,vec2(scene.x,1.-scene.y)).rgb;
            float print=pow(.5+.5*sin(length((scene-vec2(.26,.46))*vec2(.8,1.))*210.+seed),10.);
            float haze=exp(-dot((scene-vec2(.3,.48))*vec2(1.4,1.),(scene-vec2(.3,.48))*vec2(1.4,1.))*2.8);
            c=mix(c,c*.88+vec3(.055,.05,.043),haze*strength*.38);
            c+=scatter*strength*1.1+scatter*print*haze*strength*.12;
        }
        if(kind==16.){
            vec2 cells=floor(scene*vec2(13.,22.));
            float boundary=.72-strength*.38;
            float affected=smoothstep(boundary-.025,boundary+.025,scene.y);
            float broken=step(1.-strength*.86,random(cells+31.))*affected;
            vec3 replacement=vec3(.22+random(cells+7.)*.18);
            if(seed==2.)replacement=vec3(step(.5,random(vec2(cells.x,2.))),step(.5,random(vec2(cells.x,4.))),step(.5,random(vec2(cells.x,6.))));
            if(seed==3.)replacement=vec3(.015,.28+.48*random(cells+9.),.07);
            c=mix(c,replacement,broken*strength);
            c+=affected*(random(cells)-.5)*strength*.035;
        }
    """
}
