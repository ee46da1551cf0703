package com.lanlalor.kachik

/** GLSL ES 3.00 grading and damage effects, for camera (external) and regular textures. */
object LookShader {

    /** uv is mapped through uMap; scene keeps the untransformed texture coordinate. */
    val vertex = """#version 300 es
        in vec2 aPosition; in vec2 aUv; uniform mat4 uMap; out vec2 uv; out vec2 scene;
        void main(){gl_Position=vec4(aPosition,0.,1.);scene=aUv;uv=(uMap*vec4(aUv,0.,1.)).xy;}
    """

    /** With highlightPass set, outputs only the graded highlights; otherwise the full look. */
    fun fragment(external: Boolean): String = """#version 300 es
        ${if (external) "#extension GL_OES_EGL_image_external_essl3 : require" else ""}
        precision highp float;
        uniform ${if (external) "samplerExternalOES" else "sampler2D"} image;
        uniform sampler2D blurredHighlights; uniform float highlightPass;
        uniform highp sampler3D characterLut; uniform highp sampler3D customLut;
        uniform vec4 colour; uniform vec4 bias; uniform vec4 era;
        uniform vec4 textureInfo; uniform vec4 noiseInfo; uniform vec4 damage;
        uniform mat4 uMap; uniform vec2 pixel; uniform float characterAmount; uniform float hasGrade;
        uniform float mono; uniform float cubeN; uniform float gradeN;
        in vec2 uv; in vec2 scene; out vec4 result;
        float random(vec2 p){return fract(sin(dot(p,vec2(127.1,311.7))+damage.w*19.37)*43758.5453);}
        vec3 sampleImage(vec2 p){return texture(image,clamp(p,vec2(0.),vec2(1.))).rgb;}
        vec3 grade(vec3 c){
            c*=vec3(1.+colour.x,1.,1.-colour.x);
            float l=dot(c,vec3(.2126,.7152,.0722));c=mix(vec3(l),c,colour.y);
            c=(c-.5)*colour.z+.5+bias.rgb;
            if(hasGrade>.5)c=texture(customLut,clamp(c,0.,1.)*(gradeN-1.)/gradeN+.5/gradeN).rgb;
            l=dot(c,vec3(.2126,.7152,.0722));c=mix(vec3(l),c,era.y);c=(c-.5)*era.z+.5;
            float year=era.x;
            if(year==1996.)c+=vec3(.075,.035,-.015);
            if(year==2000.)c+=vec3(0.,.008,.025);
            if(year==2006.)c*=pow(2.,.35);
            if(year==2009.)c+=vec3(.065,.025,-.045);
            if(year==2014.)c=mix(vec3(.18),vec3(.90),smoothstep(0.,1.,c));
            if(year==2016.)c+=vec3(-.025,0.,.02);
            if(year==2019.)c=c*vec3(1.06,1.,.94)+vec3(-.02,.005,.04);
            if(year==2022.)c*=pow(2.,.18);
            if(characterAmount>0.)c=mix(c,texture(characterLut,clamp(c,0.,1.)*(cubeN-1.)/cubeN+.5/cubeN).rgb,characterAmount);
            return c;
        }
        ${MisclickShader.helpers}
        void main(){
            if(highlightPass>.5){vec3 c=clamp(grade(sampleImage(uv)),0.,1.);result=vec4(c*smoothstep(.54,.96,dot(c,vec3(.2126,.7152,.0722))),1.);return;}
            vec2 p=uv;float kind=damage.y>0.?damage.x:0.;float strength=damage.y;float seed=damage.w;
            ${MisclickShader.geometry}
            if(kind==3.){float block=floor(scene.y*24.);if(random(vec2(block,seed))>.7)p.x+=sin(block*5.+seed)*strength*.12;}
            if(kind==7.)p.x+=sin(scene.y*19.+seed)*pow(abs(scene.x-.5)*2.,4.)*strength*.04;
            if(kind==1.)p.x+=step(.98,sin(scene.y*27.+scene.x*19.+seed))*strength*.009;
            if(era.x==2000.||era.x==2009.)p=floor(p*480.)/480.;
            vec3 c=sampleImage(p);
            float soft=era.w;float clean=noiseInfo.w;
            vec3 around=c;
            if(soft>0.||clean>0.||era.x==2012.||era.x==2016.||era.x==2022.){
                vec2 radius=pixel*(soft>0.?2.5:1.);
                around=(sampleImage(p+vec2(radius.x,0.))+sampleImage(p-vec2(radius.x,0.))+sampleImage(p+vec2(0.,radius.y))+sampleImage(p-vec2(0.,radius.y)))*.25;
            }
            c=mix(c,around,clamp(soft*.55+clean*.5,0.,.8));
            if(era.x==2012.||era.x==2016.)c+=clamp(c-around,-.12,.12)*.6;
            if(kind==5.)c=mix(c,sampleImage(p-vec2(strength*.035,0.)),strength*.35);
            c=grade(c);
            float vignette=era.x==1998.?1.45:era.x==2006.?1.25:0.;
            c*=1.-vignette*pow(length(scene-.5),3.)*.65;
            if(era.x==2022.)c+=max(around-.65,0.)*.10;
            if(textureInfo.x>0.){
                vec2 cell=floor(scene/pixel/max(.5,textureInfo.y));
                float g=random(cell+noiseInfo.z*73.);
                if(textureInfo.z>0.)g=mix(g,(g+random(cell+1.)+random(cell-1.))/3.,textureInfo.z);
                c+=(g-.5)*textureInfo.x;
            }
            if(textureInfo.w>0.){
                float l=dot(c,vec3(.2126,.7152,.0722));
                vec3 n=vec3(random(floor(scene/pixel)+11.),random(floor(scene/pixel)+31.),random(floor(scene/pixel)+53.))-.5;
                n=mix(vec3(n.r),n,noiseInfo.x*(1.-mono));c+=n*textureInfo.w*(1.-noiseInfo.y*l);
            }
            if(kind==2.)c+=vec3(1.,.28,.05)*pow(1.-scene.x,4.)*strength*.9;
            if(kind==1.)c+=vec3(.12)*step(.987,sin(scene.x*19.+scene.y*27.+seed))*strength;
            if(kind==4.)c*=1.-strength*smoothstep(.35,.75,length(scene-vec2(sin(seed)*.3,1.)));
            if(kind==6.&&random(floor(scene/pixel/3.))>.998)c=mix(c,vec3(1.,0.,.7),strength);
            if(kind==7.)c+=vec3(.35,.09,0.)*pow(abs(scene.x-.5)*2.,5.)*strength;
            ${MisclickShader.finish}
            result=vec4(clamp(c,0.,1.),1.);
        }
    """
}
